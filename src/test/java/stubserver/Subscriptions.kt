package stubserver

/**
 * Test-only: gives the user an active Razorpay subscription of the seed tier "pro" or "premium",
 * starting now and renewing in 30 days (dates in milliseconds). The server itself makes nobody paid.
 */
fun StubServer.setPaid(userId: String, tierType: String) = synchronized(this) {
    val user = users[userId] ?: throw IllegalArgumentException("no user $userId")
    val now = System.currentTimeMillis()
    user.subscription = J.obj("productId", Plans.razorpayPlanFor(this, tierType), "startDate", now,
        "renewalDate", now + 30L * 86400 * 1000, "active", true, "cancellable", true)
}
