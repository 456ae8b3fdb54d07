/*
 * Converts Roman numerals to int by a right-to-left scan and int to Roman numerals by repeated
 * greedy subtraction.
 */
package unnamed;

/**
 * Converts between integers and Roman numerals.
 */
public final class RomanNumerals {
    /**
     * Same order as the letters "MDCLXVI", so one index serves both.
     */
    private static final int[]    arabic     = new int[] {1000,500,100,50,10,5,1};

    public static int fromRoman(String romanNumeral) {
        int result = 0;
        try{
            if(romanNumeral != null) {
                int lastVal = 0;

                // Parse roman values from the right side of the char array
                int newVal = 0;
                final char[] romanChars = romanNumeral.toUpperCase().toCharArray();
                // A digit smaller than the largest seen so far is subtracted: "XIV" gives 5, then
                // 5-1=4, then 4+10=14.
                for(int i = romanChars.length; --i >= 0;) {
                    newVal = arabic["MDCLXVI".indexOf(romanChars[i])];
                    if(newVal >= lastVal) {
                        lastVal = newVal;
                        result += newVal;
                    } else {
                        result -= newVal;
                    }
                }
            }
        }catch(Exception e){
        	// Null input, or any letter outside "MDCLXVI" (index -1 throws), yields 0.
        	result=0; }
        return result;
    }

    public static String toRoman(int value) {
        String returnStr = "";
        final String romans = "MDCLXVI";
        for (int i = 0; value > 0; i = 0) {
            while (i < arabic.length) {
                if (arabic[i] <= value) {
                    // newVal is the next power-of-ten digit at or below arabic[i]. For 9: i=5 (5),
                    // newVal=6 (1), newLastVal=4 (10); 10-1=9 fits, giving "IX".
                    int newVal = i +i%2,
                        newLastVal = i-1;
                    if (newLastVal>=0 && newVal < arabic.length && arabic[newLastVal] - arabic[newVal]  <= value) {
                        // special cases: 900, 400, 90, 40, 9 & 4
                        returnStr += romans.charAt(newVal) + "" + romans.charAt(newLastVal);
                        value -= arabic[newLastVal] - arabic[newVal];
                    } else {
                        // normal cases
                        returnStr += romans.charAt(i) + "";
                        value -= arabic[i];
                    }
                    i = -1; // Reset the counter
                }
                i++;
            }
        }
        return returnStr;
    }

}
