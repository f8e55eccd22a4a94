/*
 * Creates an empty, uncompleted CompletableFuture whose result may be any value or null.
 */
package kotlinx.coroutines.time

import java.util.concurrent.CompletableFuture

fun newCompletableFuture(): CompletableFuture<Any?> = CompletableFuture()
