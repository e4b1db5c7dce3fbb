/*
 * Handles replies to long-poll sends, turning network failures and HTTP errors into link failures
 * on the main thread.
 */
package ru.cytelio.efir.app

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class TinodeSendCallback(
    private val link: TinodeLink,
    private val gen: Int,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        link.main.post(TinodeErrorTask(link, gen, e, 1))
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // The body is not read, and the status code remains readable after close.
        response.close()
        val code = response.code
        // Codes below 400 are treated as success and produce no callback.
        if (code >= 400)
            link.main.post {
                forwardResponse(
                    link,
                    gen,
                    code
                )
            }
    }

    companion object {

        fun forwardFailure(link: TinodeLink, gen: Int, e: IOException) {
            // A callback from an older link generation, for example gen 3 arriving when link.gen
            // is 4, is dropped so it cannot fail the current connection.
            if (link.gen == gen)
                link.fail("lp send " + TinodeLink.errDesc(e))
        }

        fun forwardResponse(link: TinodeLink, gen: Int, code: Int) {
            if (link.gen == gen)
                link.fail("lp send http=$code")
        }
    }
}
