package app.editor;

import java.util.Properties;

import graph.util.Logger2;

/**
 * Static logic to 'parse' the html tags and return the contents of a tag as
 * properties.
 */
 
class TagParser {

  static private int logCategory = 5;

  // Read a complete tag with key-value pairs
  // Before the key:s follows the tag name, the tag name is not 
  // returned by this method, it has to be known prior calling this method
  static public Properties readTagProperties(TagTokenizer st, String szTag) {
    Logger2.log(logCategory, "Search tag.. " + szTag);
    String szToken = "";
    // skip past the tag start
    while (st.hasMoreTokens() && !szToken.equals(szTag)) {
      Logger2.log(logCategory, "Search <.. ");
      // Inner loop stops on "<", then the next token is taken as the candidate tag name; any other
      // name restarts the search for "<".
      while (st.hasMoreTokens() && !szToken.equals("<"))
        try { szToken = st.nextToken(); } catch (Exception e) { }
      try { szToken = st.nextToken(); } catch (Exception e) { }
    }
    // Reached when tokens run out before the name matched; the caller gets null, not an empty
    // Properties.
    if (!szToken.equals(szTag)) {
      Logger2.log(logCategory, "Tag not found !");
      return null;
    }
    Logger2.log(logCategory, "Tag found, search key value pairs.. " + szTag);
    // Read key-value pairs
    if (szToken.equals(szTag)) {
      Properties pr = new Properties();
      readAttributes(st, pr);
      return pr;
    }
    return null;
    }

  // Collect the text in front of the given tag and return it;
  // the key-value pairs of the tag are read but not returned
  static public String readTagText(TagTokenizer st, String szTag) {
    StringBuffer sb = new StringBuffer();

    Logger2.log(logCategory, "Search tag.. " + szTag);
    String szToken = "";
    // skip past the tag start
    while (st.hasMoreTokens() && !szToken.equals(szTag)) {
      Logger2.log(logCategory, "Search <.. ");
      while (st.hasMoreTokens() && !szToken.equals("<")) {
        try { szToken = st.nextToken(); } catch (Exception e) { }
        // Text tokens before the tag are kept, but the "<" and a non-matching name after it are
        // also appended, so the text of skipped tags is included.
        if (!szToken.equals("<")) {
        	sb.append(szToken);
        }
      }
      try { szToken = st.nextToken(); } catch (Exception e) { }
      if (!szToken.equals(szTag)) {
      	sb.append(szToken);
      }
    }
    if (!szToken.equals(szTag)) {
      Logger2.log(logCategory, "Tag not found !");
      return null;
    }
    Logger2.log(logCategory, "Tag found, search key value pairs.. " + szTag);
    // Read key-value pairs
    if (szToken.equals(szTag)) {
      String szPropertyName = "";
      Properties pr = new Properties();
      // Read the properties, the properties consist of propertyName = "propertyValue"
      // read propertyName
      while (szPropertyName != null) {
        // read name
        szPropertyName = readQuotedValue(st);
        // readQuotedValue returns null once ">" is read before an opening quote, which ends the
        // tag.
        if (szPropertyName == null) {
          return sb.toString();
        }
        // read property value
        while (st.hasMoreTokens() && !szToken.equals("=")) {
         try { szToken = st.nextToken(); } catch (Exception e) {}
        }
        String szPropertyValue = readQuotedValue(st);
        if (szPropertyValue == null) {
          return sb.toString();
        }
        pr.setProperty(szPropertyName, szPropertyValue);
      }
    }
    return sb.toString();
    }

  // Read a tag without information
  // return the tag name
  // If the tag has propertys, the propertys are returned in 
  // the properties object
  static public String readTagName(TagTokenizer st, Properties propertys) {
    String szTag = "";
    Logger2.log(logCategory, "Search tag.. ");
    String szToken = "";
    // skip past the tag start
    Logger2.log(logCategory, "Search <.. ");
    while (st.hasMoreTokens() && !szToken.equals("<"))
      try { szToken = st.nextToken(); } catch (Exception e) { }
    if (!st.hasMoreTokens())
      return null;
    try { szTag = st.nextToken(); } catch (Exception e) { }
    Logger2.log(logCategory, "Tag " + szTag + " found, search key value pairs.. " + szTag);
    readAttributes(st, propertys);
    return szTag;
    }

  static private void readAttributes(TagTokenizer st, Properties propertys) {
    String szToken;
    String szPropertyName = "";

    // Read the properties, the properties consist of propertyName = "propertyValue"
    // read propertyName
    while (st.hasMoreTokens()) {
      // read name
      szToken = "\n";
      // Starting with "\n" makes the loop read at least one token and then skip whitespace tokens;
      // a name must be a single non-whitespace token.
      while (st.hasMoreTokens() && 
             (szToken.equals("\t") ||
              szToken.equals("\n") ||
              szToken.equals("\r") ||
              szToken.equals(" ") ||
              szToken.equals("\f")) ) {
          try { 
            szToken = st.nextToken(); 
            Logger2.log(logCategory, "Examin token " + szToken);
          } catch (Exception e) { }
      }
      if (szToken.equals(">")) // End tag reached
        return;
      szPropertyName = szToken;
      Logger2.log(logCategory, "Found name: " + szPropertyName);
      // A name as the last token gets no value and is not stored.
      if (!st.hasMoreTokens()) {
        return;
      }
      // read property value
      // search for the = sign
      while (st.hasMoreTokens() && !szToken.equals("=") && !szToken.equals(">")) {
        try { 
         szToken = st.nextToken(); 
        } catch (Exception e) { }
      }
      if (szToken.equals(">"))
        return;
      String szPropertyValue = readQuotedValue(st);
      if (szPropertyValue == null) // End tag reached
        return;
      propertys.setProperty(szPropertyName, szPropertyValue);
      }
    }
    
  /**
   * Returns the concatenated tokens between the next two quote tokens, or null if ">" comes first.
   * If tokens run out, the partial value is returned; no escaped quotes are handled.
   */
  static private String readQuotedValue(TagTokenizer st) {
    String szToken = "";
    String szValue = "";
    // search and read the quoted property value
    // The property value is something between two "
    while (st.hasMoreTokens() && !szToken.equals("\"")) {
      try { 
        szToken = st.nextToken(); 
        if (szToken.equals(">")) {
          return null;
        }
      } catch (Exception e) { }
   }
   // The token is reset so the value loop starts even though the last read token was the opening
   // quote.
   szToken = ""; // szToken == quote, reset and continue
   // read propertyvalue
   while (st.hasMoreTokens() && !szToken.equals("\"")) {
     try { 
       szToken = st.nextToken(); 
       // Buffer before \" since tokenizer doesnt handle quoting
       if (!szToken.equals("\"")) {
         szValue += szToken;
       }
     } catch (Exception e) { }
   }
   return szValue;
  }
}
