/*
 * Signals readable failures from sealing, unsealing, embedding and extraction.
 */
package com.ixsanex.app

class Coded7Exception(msg: String) : Exception(msg)
