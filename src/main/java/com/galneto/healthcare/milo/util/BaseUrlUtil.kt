/*
 * Defines the production, staging and development base URLs and String checks that tell which one
 * a string equals.
 */
package com.galneto.healthcare.milo.util

const val MILO_PRODUCTION_BASE_URL = "https://app-production.example"

const val MILO_STAGING_BASE_URL = "https://app-staging.example"

const val MILO_DEVELOPMENT_BASE_URL = "https://app-development.example"

/**
 * Exact comparison, so a trailing slash or any case difference gives false.
 */
fun String.isProductionBaseUrl() = this == MILO_PRODUCTION_BASE_URL

fun String.isStagingBaseUrl() = this == MILO_STAGING_BASE_URL

fun String.isDevelopmentBaseUrl() = this == MILO_DEVELOPMENT_BASE_URL
