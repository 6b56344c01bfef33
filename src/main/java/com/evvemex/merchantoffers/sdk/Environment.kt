package com.evvemex.merchantoffers.sdk

/**
 * Selects the API host used by ApiConfig.Impl.getBaseUrl.
 */
enum class Environment {
  /**
   * Beta environment.
   */
  Beta,

  /**
   * Pre-production environment.
   */
  PreProd,

  /**
   * Production environment.
   */
  Prod
}
