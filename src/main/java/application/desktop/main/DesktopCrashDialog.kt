/*
 * Shows a blocking crash report: a vertical panel of read-only text for the title, message, crash
 * ID and log directory, then the full stack trace in a scrollable monospaced area, all inside a
 * JOptionPane error dialog.
 */
package application.desktop.main

import java.awt.Dimension
import java.awt.Font

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField

@Suppress("MagicNumber")
fun showCrashDialog(
    logDirectory: String,
    exception: Throwable,
    crashId: String,
) {
    val title = "Flechette failed unexpectedly and will quit"
    val panel = JPanel()
    panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)

    val titleFont = Font(Font.SANS_SERIF, Font.BOLD, 16)
    val labelFont = Font(Font.SANS_SERIF, Font.BOLD, 12)
    val itemFont = Font(Font.MONOSPACED, Font.PLAIN, 12)
    val traceFont = Font(Font.MONOSPACED, Font.PLAIN, 9)

    // Title
    panel.add(text(title, titleFont))

    // Short description
    val message = exception.message ?: exception.javaClass.name
    // A null exception message falls back to the exception's class name.
    panel.add(text(message, itemFont))

    // ID + Log Path
    panel.add(text("ID: $crashId", itemFont))

    panel.add(Box.createRigidArea(Dimension(16, 16)))
    panel.add(text("Log directory", labelFont))
    panel.add(text(logDirectory, itemFont))

    // Stack trace
    panel.add(Box.createRigidArea(Dimension(12, 12)))
    panel.add(text("Stack trace", labelFont))
    val area = JTextArea(exception.stackTraceToString())
    area.font = traceFont
    // With wrapping off, each stack frame stays on one line, and long lines scroll horizontally
    // instead.
    area.lineWrap = false
    area.isEditable = false
    area.tabSize = 4
    val pane = JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
    // Sets the trace's preferred size so a long trace scrolls instead of enlarging the dialog.
    pane.preferredSize = Dimension(720, 400)
    panel.add(pane)

    // Finally show the dialog and block until it is dismissed
    JOptionPane.showMessageDialog(null, panel, title, JOptionPane.ERROR_MESSAGE)
}

/**
 * A non-editable JTextField keeps the text selectable for copying, while removing its opacity and
 * border makes it look like a label.
 */
private fun text(
    text: String,
    textFont: Font,
) = JTextField(text).apply {
    font = textFont
    isEditable = false
    isOpaque = false
    border = null
}
