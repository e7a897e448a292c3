/* Stand-in for the host framework's CDM syntax reader (eu.velvevo.commons.syntax.cdm). */
package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Reads the CDM syntax one data at a time: <code>name(…)</code> an element and its content,
 * <code>name'value'</code> an attribute, <code>'value'</code> a bare value, <code>*…-</code> a list
 * whose items are parted by '.'; blanks between data are ignored.
 */
public class CdmParser {
  public static final int ST_EOF = 1;
  public static final int ST_ELEM_START = 4;
  public static final int ST_ELEM_END = 8;
  public static final int ST_ATT = 16;
  public static final int ST_LIST_START = 32;
  public static final int ST_VALUE = 64;
  public static final int ST_LIST_END = 128;

  protected static final ConcurrentLinkedDeque<CdmParser> sPool = new ConcurrentLinkedDeque<>();

  protected CharSequence fSource;
  protected int fPos;
  /** The open elements ('(') and lists ('*'), innermost first. */
  protected final Deque<Character> fOpen = new ArrayDeque<>();
  protected int fStatus;
  protected CharSequence fName;
  protected CharSequence fValue;
  protected int fPosBeforeCurr;

  public static CdmParser getPooledParser() {
    CdmParser vParser = sPool.poll();
    return vParser != null ? vParser : new CdmParser();
  }

  public static void freePooledParser(CdmParser pParser) {
    pParser.setSource("");
    sPool.push(pParser);
  }

  public void setSource(CharSequence pSource) {
    fSource = pSource;
    fPos = 0;
    fOpen.clear();
    fStatus = 0;
    fName = null;
    fValue = null;
  }

  public CharSequence getSource() {
    return fSource;
  }

  public int gotoFirstChildData() throws ScException {
    return gotoNextData();
  }

  /** Moves to the next data and returns its status. */
  public int gotoNextData() throws ScException {
    fPosBeforeCurr = fPos;
    fName = null;
    fValue = null;
    char vOpen = fOpen.isEmpty() ? 0 : fOpen.peek();
    while (fPos < fSource.length() && (Character.isWhitespace(fSource.charAt(fPos)) || (vOpen == '*' && fSource.charAt(fPos) == '.')))
      fPos++;
    if (fPos >= fSource.length()) {
      if (vOpen != 0)
        throw new ScException("Unclosed " + (vOpen == '(' ? "element" : "list") + " in: " + fSource);
      return fStatus = ST_EOF;
    }
    char vC = fSource.charAt(fPos);
    if (vC == ')' || vC == '-') {
      if (vOpen != (vC == ')' ? '(' : '*'))
        throw xError();
      fOpen.pop();
      fPos++;
      return fStatus = vC == ')' ? ST_ELEM_END : ST_LIST_END;
    }
    if (vC == '*') {
      fOpen.push('*');
      fPos++;
      return fStatus = ST_LIST_START;
    }
    if (vC == '\'') {
      fValue = xReadValue();
      return fStatus = ST_VALUE;
    }
    int vStart = fPos;
    while (fPos < fSource.length() && (Character.isLetterOrDigit(fSource.charAt(fPos)) || fSource.charAt(fPos) == '_'))
      fPos++;
    if (fPos == vStart || fPos == fSource.length())
      throw xError();
    fName = fSource.subSequence(vStart, fPos);
    if (fSource.charAt(fPos) == '(') {
      fOpen.push('(');
      fPos++;
      return fStatus = ST_ELEM_START;
    }
    if (fSource.charAt(fPos) == '\'') {
      fValue = xReadValue();
      return fStatus = ST_ATT;
    }
    throw xError();
  }

  protected CharSequence xReadValue() throws ScException {
    int vEnd = -1;
    for (int i = fPos + 1; i < fSource.length() && vEnd < 0; i++)
      if (fSource.charAt(i) == '\'')
        vEnd = i;
    if (vEnd < 0)
      throw new ScException("Unclosed value in: " + fSource);
    CharSequence vValue = fSource.subSequence(fPos + 1, vEnd);
    fPos = vEnd + 1;
    return vValue;
  }

  protected ScException xError() {
    return new ScException("Unexpected character at " + fPos + " in: " + fSource);
  }

  public int getCurrStatus() {
    return fStatus;
  }

  public CharSequence getCurrName() {
    return fName;
  }

  public boolean currNameEquals(String pName) {
    return fName != null && pName.contentEquals(fName);
  }

  public CharSequence getCurrValue() {
    return fValue;
  }

  /** On an element's start, skips its whole content so that its end is current; does nothing on other data. */
  public void gotoEnd() throws ScException {
    if (fStatus != ST_ELEM_START)
      return;
    int vDepth = fOpen.size();
    while (gotoNextData() != ST_ELEM_END || fOpen.size() >= vDepth) {
    }
  }

  /** Makes the next {@link #gotoNextData()} return the current data again. */
  public void rewindBeforeCurrentData() {
    fPos = fPosBeforeCurr;
    // Undoes what the current data did to the open elements and lists.
    if (fStatus == ST_ELEM_START || fStatus == ST_LIST_START)
      fOpen.pop();
    else if (fStatus == ST_ELEM_END || fStatus == ST_LIST_END)
      fOpen.push(fStatus == ST_ELEM_END ? '(' : '*');
  }

  public void parse(CharSequence pSource, CdmObjectBuilder pBuilder) throws ScException {
    setSource(pSource);
    pBuilder.build(this);
  }
}
