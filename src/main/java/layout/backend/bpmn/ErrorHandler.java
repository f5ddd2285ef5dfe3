package layout.backend.bpmn;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Turns exceptions into log text. */
public final class ErrorHandler {
  private ErrorHandler() {
  }

  /** The exception's message followed by its stack trace. */
  public static String writeMessage(Exception e) {
    StringWriter out = new StringWriter();
    // The exception's toString (class and message) goes on its own line before the trace.
    out.write(" " + e + "\n");
    e.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
