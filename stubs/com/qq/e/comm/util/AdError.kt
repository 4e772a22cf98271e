// Stand-in for the Tencent ad SDK's error, which no registry serves.
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
