/*
 * Thrown when a fresh-token action finishes without returning any tokens.
 */
package com.fendabex.peltevex.util

class BrokenAuthException : Exception {

    constructor(message: String) : super(message)

}
