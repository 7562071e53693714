/*
 * Categories that FTPManager.connect assigns from each lowercased name extension.
 */
package com.qy.commonutils.common

enum class FileType {
    IMAGE,
    VIDEO,
    RECORD,
    OTHER
}
