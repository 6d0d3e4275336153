/*
 * Gives the player a fresh AuthDataSource per call, each wrapping a new HTTP source from one
 * shared factory that sends the app user agent and follows http/https redirects.
 */
package com.cyvatra.orapronobis.auto

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

class AuthDataSourceFactory(private val context: Context) : DataSource.Factory {

    private val httpFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("OraProNobis-AndroidAuto/1.0")
        .setAllowCrossProtocolRedirects(true)

    override fun createDataSource(): DataSource {
        val upstream = httpFactory.createDataSource()
        return AuthDataSource(context, upstream)
    }
}
