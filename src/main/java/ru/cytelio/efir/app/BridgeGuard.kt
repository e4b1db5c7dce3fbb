package ru.cytelio.efir.app

/** Защита границы JS-мост↔WebView от подделки страницей и развала на странных входах */
object BridgeGuard {

  /** окно после последнего ввода пользователя, в которое ещё разрешены контакты */
  const val CONTACTS_GESTURE_MS = 15_000L

  /**
   * JS-строковый литерал вместо голой вставки в скрипт: иначе кавычка во входе обрывает строку
   * и протаскивает свой код
   */
  @JvmStatic
  fun jsLit(s: String): String {
    val b = StringBuilder(s.length + 2).append('"')
    for (c in s) when (c) {
      '"' -> b.append("\\\"")
      '\\' -> b.append("\\\\")
      '\n' -> b.append("\\n")
      '\r' -> b.append("\\r")
      '\t' -> b.append("\\t")
      // \u2028/2029 ломают JS-строку
      '\u2028' -> b.append("\\u2028")
      '\u2029' -> b.append("\\u2029")
      // `<` экранируем, чтобы `</script>` не закрыл тег раньше времени
      '<' -> b.append("\\u003c")
      else -> if (c.code < 0x20) b.append("\\u%04x".format(c.code)) else b.append(c)
    }
    return b.append('"').toString()
  }

  /** разрешено ли отдать контакты: доверенная страница + главный кадр + недавний ввод пользователя */
  @JvmStatic
  fun contactsAllowed(trustedPage: Boolean, isMainFrame: Boolean, nowMs: Long, lastInputMs: Long): Boolean =
    trustedPage && isMainFrame && lastInputMs > 0 && nowMs >= lastInputMs &&
      nowMs - lastInputMs <= CONTACTS_GESTURE_MS
}
