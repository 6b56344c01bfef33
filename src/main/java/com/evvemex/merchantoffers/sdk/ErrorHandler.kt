/*
 * Turns an unsuccessful Retrofit response into a thrown MoSdkError and returns quietly for a
 * successful one. It first reads the status code and message from the JSON error body. If the body
 * is missing, unreadable or not valid JSON, it uses the HTTP status code and reason phrase
 * instead.
 */
package com.evvemex.merchantoffers.sdk

import com.evvemex.merchantoffers.sdk.exception.MoSdkError
import com.evvemex.merchantoffers.sdk.exception.MoServiceError
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Response
import java.io.IOException

interface ErrorHandler {

  fun <T> handleResponseError(response: Response<T>)

  class Impl(private val gson: Gson) : ErrorHandler {

    override fun <T> handleResponseError(response: Response<T>) {
      if (response.isSuccessful) {
        return
      }
      throw try {
        val error: MoServiceError = gson.fromJson(response.errorBody()!!.string(), MoServiceError::class.java)
        MoSdkError(error.statusCode, error.message)
      } catch (e: IOException) {
        MoSdkError(response.code(), response.message())
      } catch (e: NullPointerException) {
        MoSdkError(response.code(), response.message())
      } catch (e: IllegalStateException) {
        MoSdkError(response.code(), response.message())
      } catch (e: JsonSyntaxException) {
        MoSdkError(response.code(), response.message())
      }
    }
  }
}
