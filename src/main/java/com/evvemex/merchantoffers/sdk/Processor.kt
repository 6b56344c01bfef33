/*
 * Source-only lint check limiting processor strings to PROCESSOR_AU or PROCESSOR_US.
 */
package com.evvemex.merchantoffers.sdk

import androidx.annotation.StringDef

@StringDef(
  PROCESSOR_AU,
  PROCESSOR_US
)
@Retention(AnnotationRetention.SOURCE)
annotation class Processor
