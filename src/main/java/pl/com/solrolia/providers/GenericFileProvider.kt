package pl.com.solrolia.providers

import android.support.v4.content.FileProvider

/**
 * Generic file provider to share files by Android Sharing Service
 */
class GenericFileProvider : FileProvider()
