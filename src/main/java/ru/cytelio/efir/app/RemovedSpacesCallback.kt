package ru.cytelio.efir.app

/** Колбэк получения токена: снимает регистрацию с удалённых спейсов
 *  и заново синхронизирует остальные. */
internal class RemovedSpacesCallback(private val removed: List<Spaces.Entry>) : (String?) -> Unit {
    override fun invoke(token: String?) {
        if (token.isNullOrEmpty()) return
        FcmTokenSync.unregisterFrom(token, removed.map { it.origin })
        FcmTokenSync.syncAll(token)
    }
}
