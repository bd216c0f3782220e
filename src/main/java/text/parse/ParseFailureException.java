/*
 * An IOException subtype marking a parse failure, carrying only a message.
 */
package text.parse;

import java.io.IOException;

public final class ParseFailureException extends IOException {

	public ParseFailureException(String message) {
		super(message);
	}
}
