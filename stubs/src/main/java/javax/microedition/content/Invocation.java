// Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content), used on the desktop run/test classpath only.
// Holds what the client sets: the URL, the action and whether a response is wanted.
package javax.microedition.content;

public class Invocation {
    private final String url;
    private String action;
    private boolean responseRequired = true;

    public Invocation(String url) {
        this.url = url;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String toString() {
        return "Invocation[url=" + url + ", action=" + action + ", responseRequired=" + responseRequired + "]";
    }
}
