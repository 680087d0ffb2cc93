/*
 * Lists outcome values for downloading a new version, inside an empty holder class.
 */
package com.motorola.ptt.status

class StatusCodes {
  enum class DownloadNewVersion {
    SUCCESS,
    NO_CONNECTION,
    CANCELED,
    FAILED,
    UNDEFINED
  }
}
