package unnamed;

import java.util.Vector;

/** 
 * Base class for text items whose text is split into selectable spans. 
 */
public abstract class LinkTextItem extends UiListItem {
	
	/** The computed list of text spans */
	protected Vector spans = new Vector();
	
	/** The computed list of layout lines */
	protected Vector lines = new Vector();
	
	/** Index of the currently selected span */
	protected int selectedIndex = -1;
	
	/** Index mapping between lines and spans */
	protected ItemIndex spanIndex = new ItemIndex(this);
	
	/** Height of a single text line */
	protected int lineHeight;
	
	/** Horizontal text padding */
	private int padding = 2;
	
	/** Text content of the item */
	protected String text = null;
	
	/** Minimum height of the item */
	private int minimumHeight;
	
	/** Produces the spans of the text */
	private WordBreaker tokenizer;
	
	/** Currently selected span */
	protected Token selectedSpan;

	/**
	 * Constructs a text item with default tokenizer.
	 */
	public LinkTextItem(final String text) 
	{
		this(text, new WordBreaker());
	}
	
	/**
	 * Constructor accepting custom tokenizer.
	 */
	private LinkTextItem(final String text, final WordBreaker tokenizer) 
	{
		// The tokenizer must be set before setText, because setText can call relayout, which runs
		// layoutSpans and asks the tokenizer for spans.
		this.tokenizer = tokenizer;
		
		setColor(7, 0xFFFFFF);
		setPreferredSize(100, 40);		
		setText(text);			
					
		// setFont also sets lineHeight, which hit testing and preferred size depend on.
		setFont(Theme.getLookAndFeel().getFont());
		setBackground(Theme.getLookAndFeel().getHighlightBackground());
	}	
	
	/**
	 * Sets the text content and re-layouts the item.
	 */
	public void setText(final String text) 
	{
		this.text = text;
		// Text is always stored, but layout runs here only when the item is dirty and the text is
		// non-null. Otherwise it waits for onAdded or a later relayout.
		if (dirty && text != null) {		
			relayout();
		}
	}
	
	/**
	 * Returns horizontal padding.
	 */
	public final int getPadding() 
	{
		return padding;
	}
	
	/**
	 * Returns the current text content.
	 */
	public final String getText() 
	{
		return text;
	}
	
	/**
	 * Returns the list of layout lines.
	 */
	public final Vector getLines() 
	{
		return lines;
	}
	
	/**
	 * Sets the font and recalculates line height.
	 */
	public final void setFont(final AbstractFont font) 
	{
		super.setFont(font);
		// Each line gets 2 pixels of leading; a 12-pixel font gives lineHeight 14.
		// TextItemRenderer uses the same formula, so measuring and painting agree.
		this.lineHeight = font.getHeight() + 2;
	}
		
	/**
	 * Moves the span selection forward or back and notifies the parent of
	 * the area covered by the newly selected span.
	 */
	protected boolean handlePointerPressed(final InputEvent event) 
	{
		int delta = selectedIndex;
		
		// Event 6 moves to the next span and 1 to the previous one. Both are clamped to the span
		// range, so at either end the index does not change and false is returned.
		if (event.data2 == 6) {
			delta = Math.min(spanIndex.size() - 1, selectedIndex + 1);
		} else if (event.data2 == 1) {
			delta = Math.max(0, selectedIndex - 1);
		}
		
		// The size check keeps getItem from being called with -1 when there are no spans, since
		// the clamp then yields -1.
		if (delta != selectedIndex && spanIndex.size() > 0) {
			selectedIndex = delta;
			selectedSpan = (Token) spanIndex.getItem(selectedIndex);	
		 
			// This converts line numbers to pixels. A span on lines 2 to 3 with lineHeight 14
			// reports top 28 and height 28.
			final int guiDelta = (selectedSpan.endLine - selectedSpan.startLine + 1) * lineHeight;
			notifyParent(selectedSpan.startLine * lineHeight, guiDelta);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Selects the span at the event position and feeds it the matching state transition.
	 */
	protected boolean handleKeyPressed(final Triple key) 
	{
		boolean handled = false;
		// The old span is read before selectSpanAt replaces it, so it can be fed 14 if the
		// selection moved.
		final Token prevSpan = getModel();
		selectSpanAt(key);
		final Token curSpan = getModel();
		
		if (curSpan != null) {
			switch (curSpan.state) {
			case 0:
				handled = getModel().feed(10);
				break;
			case 1:
				handled = getModel().feed(11);
				break;
			// State 3 is rewritten to 2 and then fed the same 11 as state 1.
			case 3:
				curSpan.state = 2;
				handled = getModel().feed(11);
				break;
			default:
				break;
			}
		}
		
		if (prevSpan != null && prevSpan != curSpan) {
			prevSpan.feed(14);
		}
		
		return handled;
	}
	
	/**
	 * Feeds the release transition to the selected span.
	 */
	protected final boolean handleKeyReleased(final Triple key) 
	{
		boolean handled = false;
		final Token curSpan = getModel();
		
		if (curSpan != null) {
			switch (curSpan.state) {
			// Only a span in state 2 reacts to a release.
			case 2:
				handled = getModel().feed(12);
				break;
			default:
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Re-selects the span at the event position and feeds it a transition.
	 */
	protected final boolean handleKeyRepeated(final Triple key) 
	{
		// A repeat has an effect only while a span is already selected.
		if (getModel() != null) {
			selectSpanAt(key);
			final Token curSpan;
			if ((curSpan = getModel()) != null) { 							
				return curSpan.feed(14);			
			}
		}
		
		return false;
	}
	
	/**
	 * Updates the currently selected span based on the event coordinates.
	 */
	private boolean selectSpanAt(final Triple key) 
	{
		final int line;
		// y is in key.third and x in key.second. With y 30 and lineHeight 14 the hit is on line 2.
		// Integer division truncates toward zero, so y from -13 to -1 also maps to line 0.
		if ((line = key.third / lineHeight) >= 0 && line < lines.size()) {
			Token[] items;
			if ((items = spanIndex.getItemsAt(line)) != null) {
				for (int j = 0; j < items.length; j++) {
					final Token span = items[j];
					// A span that continues from an earlier line starts at x 0 here, and one that
					// goes on past this line runs to the item width. The strict comparisons mean a
					// point exactly on an edge does not hit.
					final int start = span.startLine < line ? 0 : span.startX;
					final int end = span.endLine > line ? width : span.endX;
					if (key.second > start && key.second < end) {
						selectedSpan = span; 
						selectedIndex = spanIndex.indexOfItem(selectedSpan);
						invalidateBorder();						
						return false;
					}
				}
			}
			
			// Selection failed; clear state
			selectedSpan = null;
			selectedIndex = -1;
			invalidateBorder();
		}		
		
		return false;
	}
	
	/**
	 * Calculates preferred size based on text layout.
	 */
	protected final void computePreferredSize() 
	{
		int prefHeight = font.getHeight();
		
		// The height is the largest of one font height, minimumHeight and the wrapped lines. For
		// example, 3 lines at 14 pixels give 42.
		prefHeight = Math.max(Math.max(prefHeight, minimumHeight), lines.size() * lineHeight);
		setPreferredSize(getPreferredWidth(), prefHeight);
	}
	
	/**
	 * Performs initial layout computation.
	 */
	protected void onAdded() 
	{
		// Here the text is wrapped to width - 4, the same width relayout uses.
		this.lines = TextLine.wrapText(font, text, width - 4);
		layoutSpans(spans, lines);
	}
	
	/**
	 * Computes span positions and line mappings.
	 */
	protected final void layoutSpans(final Vector spans, final Vector lines) 
	{
		// Spans are rebuilt from scratch. Each call to the tokenizer resumes at the end of the
		// previous token and stops when it returns null.
		spans.removeAllElements();
		Token span = tokenizer.nextToken(text, 0);
		
		while (span != null) {
			// Every fresh span gets this item as a listener.
			span.addListener(this);
			spans.addElement(span);
			span = tokenizer.nextToken(text, span.end);
		}
		
		int lineIndex = 0;
		final int lineCount = lines.size();
		TextLine line = null;
		
		final int spanCount = spans.size();
		for (int i = 0; i < spanCount; i++) {
			span = (Token) spans.elementAt(i);
			// lineIndex is not reset between spans, so spans must come in text order. A span
			// starts on the line whose range contains span.start, with the line end exclusive.
			for (; lineIndex < lineCount; lineIndex++) {
				line = (TextLine) lines.elementAt(lineIndex);
				if (line.startIndex <= span.start && line.startIndex + line.length > span.start) {
					final int x = font.substringWidth(text, line.startIndex, span.start - line.startIndex);
					span.startLine = lineIndex;
					span.startX = x;
					break;
				}
			}
			
			// line is null here only when no line was left to scan. The loop then stops, and later
			// spans keep whatever line fields they had.
			if (line == null) {
				break;
			}

			line = null;
			
			for (; lineIndex < lineCount; lineIndex++) {
				line = (TextLine) lines.elementAt(lineIndex);
				// span.end is exclusive, so a span ending exactly at a line's end belongs to that
				// line. The search starts from the start line found above.
				if (line.startIndex + line.length >= span.end && line.startIndex < span.end) {
					final int x = font.substringWidth(text, line.startIndex, span.end - line.startIndex);
					span.endLine = lineIndex;				
					span.endX = x;
					break;
				}
			}
			
			if (line == null) {
				break;
			}
		}

		// Each span is mapped to every line from its start line to its end line. Negative start
		// lines are skipped.
		spanIndex.clear();
		
		for (int i = 0; i < spans.size(); i++) {			
			span = (Token) spans.elementAt(i);
			for (int j = span.startLine; j <= span.endLine; j++) {
				if (j >= 0) {
					line = (TextLine) lines.elementAt(j);
					spanIndex.addMapping(line, span);
				}
			}			
		}
		
		if (spanIndex.size() > 0) {
			// selectedIndex survives relayout. Only a non-negative index still inside the range
			// restores the span; otherwise the selection is cleared. With no spans, selectedSpan
			// is left as it was.
			if (selectedIndex >= 0 && selectedIndex < spanIndex.size()) {
				selectedSpan = (Token) spanIndex.getItem(selectedIndex);			
			} else {
				selectedSpan = null;
			}
		}
	}
	
	/**
	 * Returns the number of indexed spans.
	 */
	public final int getRowHeight() 
	{
		// This returns the number of indexed spans, not a pixel height.
		return spanIndex.size();
	}	
	
	/**
	 * Retrieves spans for a specific line.
	 */
	public final Token[] getSpansOnLine(final int line) 
	{
		return spanIndex.getItemsAt(line);
	}
	
	/**
	 * Re-layouts the text for the current width.
	 */
	public void relayout() 
	{
		if (text != null && width > 0) {
			// The 4 pixels leave room for the 2-pixel padding on each side.
			this.lines = TextLine.wrapText(font, text, width - 4);
			layoutSpans(spans, lines);
		}
		
		// The item can take focus only while it has at least one span.
		setFocusable(spanIndex.size() == 0 ? false : true);
		if (layoutPending) {
			computePreferredSize();
		}
	
		invalidateBorder();
	}
	
	/**
	 * Returns minimum height constraint.
	 */
	public final int getMinimumHeight() 
	{
		return minimumHeight;
	}
	
	/**
	 * Sets minimum height constraint.
	 */
	public final void setSelectedIndex(final int minimumHeight) 
	{
		// This stores minimumHeight, which computePreferredSize and TextItemRenderer.measure read.
		this.minimumHeight = minimumHeight;
	}
	
	/**
	 * Returns the currently selected span.
	 */
	public final Token getModel() 
	{
		return selectedSpan;
	}
	
}
