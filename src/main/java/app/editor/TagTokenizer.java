/*
 * Tokenizes text at whitespace, quote, equals and angle-bracket characters, returning each
 * delimiter as its own token.
 */
package app.editor;

import java.util.StringTokenizer;

class TagTokenizer extends StringTokenizer {

    public TagTokenizer (String text) {
	super(text, "\t\n\r\f\"=<> ", true);
    }

}
