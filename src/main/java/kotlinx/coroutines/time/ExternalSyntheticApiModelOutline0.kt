package kotlinx.coroutines.time

import java.util.concurrent.CompletableFuture

/* synthetic */ fun newCompletableFuture(): CompletableFuture<Any?> = CompletableFuture()
