package mp3tag.appender;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender that writes each formatted event to a TextArea (the developers' Debug tab) on
 * the FX thread. Events before a text area is set are skipped.
 */
public class TextAreaAppender extends AppenderSkeleton {

    private static volatile TextArea textArea;

    public static void setTextArea(TextArea textArea) {
        TextAreaAppender.textArea = textArea;
    }

    public static TextArea getTextArea() {
        return textArea;
    }

    @Override
    protected void append(LoggingEvent event) {
        TextArea area = textArea;
        if (area == null) {
            return;
        }
        StringBuilder message = new StringBuilder(layout.format(event));
        if (layout.ignoresThrowable() && event.getThrowableStrRep() != null) {
            for (String line : event.getThrowableStrRep()) {
                message.append(line).append(Layout.LINE_SEP);
            }
        }
        Platform.runLater(() -> area.appendText(message.toString()));
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
