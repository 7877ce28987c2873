package com.privovik.vaultlens.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Test stand-in for android.graphics.pdf.PdfDocument, whose native side Robolectric does not have:
 * pages are drawn on Robolectric's recording canvases, and writeTo writes the text drawn on each
 * page, one string a line, after a "%page N" line.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Canvas>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas().also { pages += it }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun close() = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        pages.forEachIndexed { index, canvas ->
            val drawn = Shadow.extract<ShadowCanvas>(canvas)
            out.write("%page ${index + 1}\n".toByteArray())
            repeat(drawn.textHistoryCount) { out.write("${drawn.getDrawnTextEvent(it).text}\n".toByteArray()) }
        }
    }
}
