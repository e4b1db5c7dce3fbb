package ru.cytelio.efir.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable

// Общий стиль экрана звонка: цвета, фигуры, градиенты.
object CallLook {
    const val TEXT = "#FFFFFF"; const val TEXT_2 = "#D5E2DC"
    const val RED = "#E5484D"; const val GREEN = "#2E9B6A"
    /**
     * Alpha 0x29 is 41/255, about 16% opacity.
     */
    val GLASS: Int = Color.argb(0x29, 0xFF, 0xFF, 0xFF)  // полупрозр. на градиенте
    val GLASS_ON: Int = Color.WHITE                      // активная кнопка
    val ICON_ON: Int = Color.parseColor("#14201C")       // тёмная иконка на белой кнопке

    // Градиент фона экрана.
    fun screenBg(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.parseColor("#2F6E57"), Color.parseColor("#1A4A3E"),
            Color.parseColor("#0F2A24"), Color.parseColor("#0B1D19")))

    fun circle(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(color)
    }

    // Палитра градиентов аватара; индекс — детерминированный хеш имени по модулю 32 бит.
    private val AV = arrayOf(
        intArrayOf(-8800105, -13668777), intArrayOf(-9586767, -13996430),
        intArrayOf(-4799878, -9667271), intArrayOf(-1465734, -4955334),
        intArrayOf(-1194891, -4290004), intArrayOf(-1926496, -5877669),
        intArrayOf(-4940858, -9612153), intArrayOf(-7098672, -11835248))

    /**
     * Masking keeps h below 2^32, so h*31 + code stays well within Long. The result picks one of
     * the 8 palette entries. For example, "A" gives 65 % 8 = 1.
     */
    fun avIndex(name: String): Int {
        var h = 0L
        for (c in name) h = (h * 31 + c.code) and 0xFFFFFFFFL
        return (h % 8).toInt()
    }

    fun avatarBg(name: String, sizePx: Int): GradientDrawable {
        // Blank names hash "?" and always get the same colour.
        val c = AV[avIndex(name.ifBlank { "?" })]
        // The corner radius is 38% of the side, so a 100 px avatar has 38 px corners.
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, c).apply { shape = GradientDrawable.RECTANGLE; cornerRadius = sizePx * 0.38f }
    }

    // Градиент-квадрат с инициалами как Bitmap.
    fun avatarBitmap(name: String, sizePx: Int): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        avatarBg(name, sizePx).apply { setBounds(0, 0, sizePx, sizePx); draw(c) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textAlign = Paint.Align.CENTER
            textSize = sizePx * 0.38f; typeface = Typeface.DEFAULT_BOLD
        }
        // Инициалы берутся только из слов, в которых есть буквы.
        val words = name.split(Regex("\\s+")).filter { w -> w.any { it.isLetter() } }.joinToString(" ")
        // Subtracting half of ascent plus descent centres the text vertically on the bitmap.
        c.drawText(initials(words.ifBlank { name }), sizePx / 2f, sizePx / 2f - (p.descent() + p.ascent()) / 2f, p)
        return bmp
    }

    // Инициалы: первые буквы двух первых слов, для одного слова — его первая и последняя буква.
    fun initials(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return "?"
        val a = parts[0].take(1)
        // "Anna Petrova" gives "AP", a single word "Anna" gives "AA", and an empty or blank name
        // gives "?".
        val b = if (parts.size > 1) parts[1].take(1) else parts[0].takeLast(1)
        return (a + b).uppercase()
    }
}
