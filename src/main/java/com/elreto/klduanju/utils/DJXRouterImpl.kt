package com.elreto.klduanju.utils

/**
 * Router handed to the story SDK before its init (NovHolder). The SDK calls nothing on it, so it
 * has no members.
 */
class DJXRouterImpl
