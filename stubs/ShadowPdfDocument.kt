// Stand-in for android.graphics.pdf.PdfDocument, the PDF renderer that Robolectric lacks (its native
// document never opens, so startPage throws "document is closed!"). A Robolectric shadow, registered
// for every run in robolectric.properties: each page's canvas records the text that the app draws,
// with its position, size and colour, and writeTo writes those pages as a real PDF with PDFBox.
package stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class DrawnText(val text: String, val x: Float, val y: Float, val size: Float, val color: Int, val bold: Boolean)

    private class RecordingCanvas : Canvas() {
        val texts = mutableListOf<DrawnText>()

        /**
         * Only this drawText overload is recorded. Other drawing on a page never reaches the PDF,
         * while PdfDocument renders every canvas call.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += DrawnText(text, x, y, paint.textSize, paint.color, paint.isFakeBoldText)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<DrawnText>>>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, RecordingCanvas()),
        ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to (page.canvas as RecordingCanvas).texts
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            pages.forEach { (info, texts) ->
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { content ->
                    texts.forEach {
                        content.beginText()
                        // Always Helvetica, whatever typeface the Paint carries, unlike
                        // PdfDocument, which draws with the Paint's typeface.
                        content.setFont(PDType1Font(if (it.bold) FontName.HELVETICA_BOLD else FontName.HELVETICA), it.size)
                        content.setNonStrokingColor(java.awt.Color(it.color))
                        // Android measures y down from the top of the page, PDF up from the bottom.
                        content.newLineAtOffset(it.x, info.pageHeight - it.y)
                        content.showText(it.text)
                        content.endText()
                    }
                }
            }
            pdf.save(out)
        }
    }
}
