// noImpl and cancelConsumed are internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.util

import android.os.Parcel
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingResult
import com.google.android.gms.dynamic.IObjectWrapper
import com.braderel.utility.Utils
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed
import kotlinx.coroutines.flow.noImpl
import kotlin.KotlinNothingValueException

// ── Collections / kotlinx.coroutines.flow ──────────────────────────────────
fun <K, V> LinkedHashMap<K, ArrayList<V>>.putNewListLinked(key: K) = ArrayList<V>().also { put(key, it) }
/**
 * Stores a new empty list under key, replacing any list already there, and returns that same list
 * so the caller can fill it.
 */
fun <K, V> MutableMap<K, ArrayList<V>>.putNewList(key: K) = ArrayList<V>().also { put(key, it) }
/**
 * noImpl is typed Nothing, so this call never returns a value, and the declared exception return
 * type exists only to satisfy the compiler.
 */
fun noImplException(): KotlinNothingValueException = noImpl()

// ── kotlinx.coroutines ─────────────────────────────────────────────────────
fun <E> ReceiveChannel<E>.cancelConsumedChannel(cause: Throwable?) = cancelConsumed(cause)

// ── Library and app calls ──────────────────────────────────────────────────
fun StringBuilder.appendThree(a: String, b: Char, c: String) { append(a).append(b).append(c) }
/**
 * The !! throws NullPointerException if Instance() returns null; otherwise the result is whatever
 * checkClickTime reports.
 */
fun Utils.Companion.canClick() = Instance()!!.checkClickTime()
/**
 * The response code and message are passed through unchecked.
 */
fun buildBillingResult(responseCode: Int, debugMessage: String) =
    BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()
/**
 * The binder is read at the parcel's current position before recycle is called, and the parcel
 * must not be used after this returns.
 */
fun Parcel.readObjectWrapperAndRecycle(): IObjectWrapper {
    val wrapper = IObjectWrapper.Stub.asInterface(readStrongBinder()); recycle(); return wrapper
}

// ── Unsigned arrays, arithmetic and strings ────────────────────────────────
inline fun <R> CharSequence.applyToCharAt(index: Int, action: (Char) -> R): R = action(get(index))
/**
 * An index outside the array throws IndexOutOfBoundsException from get before action runs; because
 * the function is inline, the lambda adds no object allocation.
 */
inline fun <R> UByteArray.applyToUByte(index: Int, action: (UByte) -> R): R = action(get(index))
/**
 * For example, 5f.scaleDifferenceAndOffset(3f, 2f, 1f) = (5 - 3) * 2 + 1 = 5.
 */
fun Float.scaleDifferenceAndOffset(other: Float, factor: Float, offset: Float) = (this - other) * factor + offset
/**
 * Integer math: multiply first, then truncate on division. For example, 7 * 3 / 2 + 1 = 11. A
 * divisor of 0 throws ArithmeticException, and a large this * multiplier can overflow Int.
 */
fun Int.scaleAndOffset(multiplier: Int, divisor: Int, offset: Int) = this * multiplier / divisor + offset
/**
 * Same pattern as applyToUByte, for UInt elements.
 */
inline fun <R> UIntArray.applyToUInt(index: Int, action: (UInt) -> R): R = action(get(index))
/**
 * Same pattern as applyToUByte, for ULong elements.
 */
inline fun <R> ULongArray.applyToULong(index: Int, action: (ULong) -> R): R = action(get(index))
/**
 * Same pattern as applyToUByte, for UShort elements.
 */
inline fun <R> UShortArray.applyToUShort(index: Int, action: (UShort) -> R): R = action(get(index))
/**
 * Capacity only sizes the builder at the start, and the builder grows past it if needed; for
 * example "id".concatInt(2, 42) still gives "id42".
 */
fun String.concatInt(capacity: Int, i1: Int) = StringBuilder(capacity).append(this).append(i1).toString()
/**
 * Parts are joined in argument order with nothing between them; for example
 * "a".concatIntStringInt(8, 1, "-", 2) gives "a1-2".
 */
fun String.concatIntStringInt(capacity: Int, i1: Int,    s1: String, i2: Int)   = StringBuilder(capacity).append(this).append(i1).append(s1).append(i2).toString()
fun String.concatString(capacity: Int, s1: String) = StringBuilder(capacity).append(this).append(s1).toString()
fun String.concatStringTwo(capacity: Int, s1: String, s2: String) = StringBuilder(capacity).append(this).append(s1).append(s2).toString()
fun String.concatStringThree(capacity: Int, s1: String, s2: String, s3: String) = StringBuilder(capacity).append(this).append(s1).append(s2).append(s3).toString()
/**
 * Appends to this builder, so it keeps the label, and returns the builder's whole content rather
 * than just the label.
 */
fun StringBuilder.appendExceptionLabel(recyclerView: RecyclerView) = append(recyclerView.exceptionLabel()).toString()
fun String.plusInt(i: Int) = this + i
/**
 * A null receiver becomes the text "null", so null.lengthPlus(2) is 6.
 */
fun String?.lengthPlus(n: Int) = this.toString().length + n
fun String.plusIntString(i: Int, s: String) = this + i + s
fun String.plusLong(l: Long) = this + l
/**
 * The fragment is added using its toString().
 */
fun String.plusFragment(f: Fragment, s: String) = this + f + s
/**
 * A null argument is added as the text "null".
 */
fun String.plusObject(o: Any?) = this + o
fun String.plusString(s: String) = this + s
fun String.plusStringString(s1: String, s2: String) = this + s1 + s2
/**
 * Both methods change the receiver and return its full content as a String, including anything
 * that was in it before.
 */
fun StringBuilder.appendIntAndString(a: Int, b: String) = append(a).append(b).toString()
fun StringBuilder.appendTwoStrings(a: String, b: String) = append(a).append(b).toString()
/**
 * Returns the builder instead of a String, so the caller can keep appending.
 */
fun String.newBuilderFourParts(capacity: Int, b: String, c: String, d: String) = StringBuilder(capacity).append(this).append(b).append(c).append(d)
fun newBuilderWith(s: String) = StringBuilder().append(s)
/**
 * UInt has no member plus that takes an Int, so Int arguments resolve to this function; a negative
 * n wraps when converted, so 5u + (-1) works out to 5u + 4294967295u, which is 4u modulo 2^32.
 */
operator fun UInt.plus(n: Int) = this + n.toUInt()
/**
 * Both methods return a StringBuilder, not a String.
 */
fun String.buildStringIntString(i: Int, s: String) = StringBuilder().append(this).append(i).append(s)
fun String.buildStringString(s: String) = StringBuilder().append(this).append(s)
