// Stand-in for the in-app billing library's purchase record (TransactionDetails): the product a
// purchase was for.
package com.braderel.iab

class TransactionDetails(@JvmField val productId: String)
