package com.amazon.rma.rs.encoding;

/**
 * Class representing a Content Type.
 */
public class ContentType {

  /**
   * An ebook.
   */
  public static final ContentType EBOOK = new ContentType(0, "EBOK");

  /**
   * Ids are 0 to 10 and must stay unique, because fromId matches on them.
   */
  public static final ContentType EBSP    = new ContentType(1, "EBSP");

  /**
   * A magazine.
   */
  public static final ContentType MAGAZINE = new ContentType(2, "MAGZ");

  /**
   * A newspaper.
   */
  public static final ContentType NEWSPAPER = new ContentType(3, "NWPR");

  /**
   * A blog.
   */
  public static final ContentType BLOG      = new ContentType(4, "BLOG");

  public static final ContentType PDOC      = new ContentType(5, "PDOC");

  public static final ContentType SIDE     = new ContentType(6, "SIDE");

  /**
   * Fallback for unrecognised codes.
   */
  public static final ContentType UNKNOWN   = new ContentType(7, "UNK");

  /**
   * An audiobook.
   */
  public static final ContentType AUDIBLE   = new ContentType(8, "AUDIBLE");

  public static final ContentType KDK   = new ContentType(9, "KDK");

  public static final ContentType PERSONAL = new ContentType(10, "PSNL");

  /**
   * Integer ID used to refer to and compare content types.
   */
  public final int id;

  /**
   * Short code identifying the content type.
   */
  public final String code;

  private ContentType(int id, String code) {
    this.id   = id;
    this.code = code;
  }

  /**
   * Get ContentType by code. A null code maps to SIDE,
   * an unrecognised code to UNKNOWN.
   */
  public static ContentType fromCode(String code) {
    // Constants are compared against the argument, so a null code fails each equals check instead
    // of throwing.
    if (EBOOK.code.equals(code))          return EBOOK;
    else if (EBSP.code.equals(code))      return EBSP;
    else if (MAGAZINE.code.equals(code))  return MAGAZINE;
    else if (NEWSPAPER.code.equals(code)) return NEWSPAPER;
    else if (BLOG.code.equals(code))      return BLOG;
    else if (PDOC.code.equals(code))      return PDOC;
    else if (SIDE.code.equals(code))      return SIDE;
    else if (code == null)                return SIDE;
    else if (AUDIBLE.code.equals(code))   return AUDIBLE;
    else if (KDK.code.equals(code))       return KDK;
    else if (PERSONAL.code.equals(code))  return PERSONAL;

    // Any non-null code not listed above, including "UNK", ends here.
    return UNKNOWN;
  }

  /**
   * Get ContentType by integer identifier
   */
  public static ContentType fromId(int id) {
    if (id == EBOOK.id)          return EBOOK;
    else if (id == EBSP.id)      return EBSP;
    else if (id == MAGAZINE.id)  return MAGAZINE;
    else if (id == NEWSPAPER.id) return NEWSPAPER;
    else if (id == BLOG.id)      return BLOG;
    else if (id == PDOC.id)      return PDOC;
    else if (id == SIDE.id)      return SIDE;
    else if (id == AUDIBLE.id)   return AUDIBLE;
    else if (id == KDK.id)       return KDK;
    else if (id == PERSONAL.id)  return PERSONAL;
    else if (id == UNKNOWN.id)   return UNKNOWN;

    // Ids outside 0 to 10 give null, not UNKNOWN, so callers must check for null.
    return null;
  }

  public String toString() {
    return this.code;
  }
}
