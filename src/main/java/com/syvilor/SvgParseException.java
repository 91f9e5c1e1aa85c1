/*
 * Unchecked exception that wraps the underlying cause of a failed SVG parse.
 */
package com.syvilor;

public class SvgParseException extends RuntimeException {

    public SvgParseException(Throwable cause) {
        super(cause);
    }
}
