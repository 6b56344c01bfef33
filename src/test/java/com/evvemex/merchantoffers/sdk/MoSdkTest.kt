/*
 * Robolectric tests that drive MoSdk against a local IssuerApiServer, whose state is seeded before
 * each call and inspected afterwards. setUp starts the server, registers user-token and creates
 * the SDK for production. Each test waits on the returned Single through MainLooper.await, then
 * checks the emitted values, the recorded requests or the error. The tests cover the local offer
 * filter, external provider URIs, paged and dated transaction history, the headers each call
 * carries, and how failed replies become MoSdkError.
 */
package com.evvemex.merchantoffers.sdk

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.evvemex.merchantoffers.sdk.exception.MoSdkError
import com.evvemex.merchantoffers.sdk.models.Benefit
import com.evvemex.merchantoffers.sdk.models.ExternalOfferProvider
import com.evvemex.merchantoffers.sdk.models.FREQUENT_VALUES_BASE_URL
import com.evvemex.merchantoffers.sdk.models.Store
import com.evvemex.sdk.common.entity.CardEntity
import com.evvemex.sdk.common.entity.TransactionsEntity
import com.evvemex.stubs.api.IssuerApiServer
import com.evvemex.stubs.api.IssuerState
import com.evvemex.testing.MainLooper
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MoSdkTest {

  /**
   * JUnit creates a new test instance for each test method, so every test gets a fresh server and
   * state never carries over.
   */
  private val server = IssuerApiServer()
  private lateinit var sdk: MoSdk
  /**
   * Fixed card whose companyId, externalAccountId and processor are also used to create the
   * matching account on the server.
   */
  private val card = object : CardEntity {
    override val externalAccountId = "eaid-1"
    override val mDESConfigId = "mdes"
    override val processor = PROCESSOR_AU
    override val companyId = "cid-1"
  }

  @Before
  fun setUp() {
    server.start()
    // Makes user-token a token the server knows. Tests that never call setAuthenticationToken get
    // the 401 checked in aFailedReplyFailsTheCallWithTheStatusAndMessageOfItsBody.
    server.state.userTokens.add("user-token")
    // Uses the server's own subscription key, which
    // everyCallCarriesKeyAndLanguagesAndTheTokenOnceSet expects in the EML-API-Key header.
    sdk = MoSdk.create(RuntimeEnvironment.getApplication(), server.state.subscriptionKey, "client-1", Environment.Prod)
  }

  @After
  fun tearDown() = server.stop()

  /**
   * Wraps every Single the same way, so each test reads values() or errors from the returned
   * TestObserver.
   */
  private fun <T> await(single: Single<T>): TestObserver<T> = MainLooper.await(single.test())

  @Test
  fun localOffersAreTheStoresOfTheAskedBenefitsInsideTheRadius() {
    server.state.stores.add(IssuerState.Store("near", "Cafe", -33.8688, 151.2093, "Meal"))
    // far is 0.041 degrees of latitude, about 4.6 km, from the query point. other lies near but
    // belongs to the Living benefit. Only near therefore passes both the radius and the benefit
    // filter.
    server.state.stores.add(IssuerState.Store("far", "Diner", -33.9100, 151.2093, "Meal"))
    server.state.stores.add(IssuerState.Store("other", "Grocer", -33.8690, 151.2095, "Living"))

    val stores: List<Store> = await(sdk.getLocalOffers(-33.8690, 151.2090, 1000, listOf(Benefit.MealsAndEntertainment))).values()[0]

    assertEquals(listOf("near"), stores.map { it.id })
    // The store's Meal category comes back as Benefit.MealsAndEntertainment.
    assertEquals(Benefit.MealsAndEntertainment, stores[0].benefitType)
  }

  @Test
  fun providerUriIsTheAccessUrlOrElseTheProviderBaseUrlWithTheToken() {
    sdk.setAuthenticationToken("user-token")
    // Only EonX gets an access URL on the server, so FrequentValues takes the fallback path of
    // base URL plus token.
    server.state.providerAccessUrls[ExternalOfferProvider.EonX.value] = "https://rewards.example/enter"

    val eonX: Uri = await(sdk.getExternalOfferProviderUri(ExternalOfferProvider.EonX)).values()[0]
    val frequentValues: Uri = await(sdk.getExternalOfferProviderUri(ExternalOfferProvider.FrequentValues)).values()[0]

    assertEquals("https://rewards.example/enter", eonX.toString())
    // The expected URI is FREQUENT_VALUES_BASE_URL directly followed by the token at index 1 of
    // issuedExternalTokens, with no separator added.
    assertEquals(FREQUENT_VALUES_BASE_URL + server.state.issuedExternalTokens[1], frequentValues.toString())
  }

  @Test
  fun transactionHistoryIsAPageInsideTheDatesWithTheDiscountOnlyWhenAsked() {
    sdk.setAuthenticationToken("user-token")
    val account = server.state.addAccount(card.companyId, card.externalAccountId, card.processor)
    for (day in 1..4) {
      // Transaction t<day> is dated day × DAY ms after the epoch, with base amount day × 10.0 and
      // discount 1.5. So t3 is dated 1970-01-04 00:00 UTC and has 30.0.
      account.transactions.add(IssuerState.Transaction("t$day", Date(day * DAY), "Shop $day", day * 10.0, 1.5, 5812))
    }

    // The dates 2×DAY to 4×DAY take in t2, t3 and t4, so totalCount is 3. Reading the next
    // arguments 1 and 1 as page index and page size, that page holds the second match, t3.
    val page: TransactionsEntity = await(sdk.getTransactionHistory(card, 1, 1, Date(2 * DAY), Date(4 * DAY), true)).values()[0]
    val withoutDiscount = await(sdk.getTransactionHistory(card, 0, 10, false)).values()[0]

    // A date-time with a numeric offset, for example 1970-01-03T00:00:00+0000 in UTC. The 0\d day
    // and :00 seconds fit the whole-day epoch dates used here in any time zone offset of whole
    // minutes.
    val apiDate = Regex("1970-01-0\\dT\\d\\d:\\d\\d:00[+-]\\d{4}")
    // The first recorded request is the dated page call, made before the undated one; !! below
    // makes a missing date parameter fail the test.
    val dated = server.takeRequest().requestUrl
    assertTrue(listOf("startDate", "endDate").all { dated.queryParameter(it)!!.matches(apiDate) })
    assertEquals(3, page.totalCount)
    assertEquals(listOf("t3"), page.getTransactions().map { it.id })
    assertEquals(30.0, page.getTransactions()[0].getBaseAmount().amount, 0.0)
    assertEquals(1.5, page.getTransactions()[0].getDiscountAmount()!!.amount, 0.0)
    assertEquals(4, withoutDiscount.getTransactions().size)
    // Passing false leaves the discount out, so getDiscountAmount is null even though every stored
    // transaction has 1.5.
    assertNull(withoutDiscount.getTransactions()[0].getDiscountAmount())
  }

  @Test
  fun everyCallCarriesKeyAndLanguagesAndTheTokenOnceSet() {
    // Sent before any token is set, so its request must carry no Authorization header.
    await(sdk.getLocalOffers(0.0, 0.0, 10, listOf(Benefit.LivingExpenses)))
    sdk.setAuthenticationToken("user-token")
    server.state.addAccount(card.companyId, card.externalAccountId, card.processor)
    await(sdk.getTransactionHistory(card, 0, 10, false))

    // Requests are taken in send order: the offers call first, then the history call. Only the
    // first has a JSON body, hence Content-Type on it and none on the second.
    val post = server.takeRequest()
    val get = server.takeRequest()
    assertEquals(server.state.subscriptionKey, post.getHeader("EML-API-Key"))
    assertEquals("en-AU", post.getHeader("Content-Language"))
    assertEquals("en-US", post.getHeader("Accept-Language"))
    // substringBefore drops a parameter such as "; charset=utf-8", so only the media type is
    // compared.
    assertEquals("application/json", post.getHeader("Content-Type")?.substringBefore(';'))
    assertNull(post.getHeader("Authorization"))
    assertEquals("Bearer user-token", get.getHeader("Authorization"))
    assertNull(get.getHeader("Content-Type"))
  }

  @Test
  fun aFailedReplyFailsTheCallWithTheStatusAndMessageOfItsBody() {
    // The account exists but no token was set, so the server answers 401 and the SDK turns the
    // body's message into MoSdkError.
    server.state.addAccount(card.companyId, card.externalAccountId, card.processor)

    val observer = await(sdk.getTransactionHistory(card, 0, 10, false))

    // assertError with an instance compares by equals, so status and message must both match.
    observer.assertError(MoSdkError(401, "Authorization has been denied for this request."))
  }

  @Test
  fun aBodyThatIsNotTheErrorFormatFallsBackToTheReplyStatus() {
    val body = ResponseBody.create(MediaType.parse("text/html"), "<html>Bad gateway</html>")

    // Calls ErrorHandler.Impl directly with a 502 HTML body. runCatching keeps the thrown error as
    // the result instead of failing the test.
    val error = runCatching { ErrorHandler.Impl(Gson()).handleResponseError(Response.error<Any>(502, body)) }

    // "Response.error()" is the message Retrofit's Response.error puts on the raw response, so the
    // HTML body was not used as the message.
    assertEquals(MoSdkError(502, "Response.error()"), error.exceptionOrNull())
  }

  private companion object {
    /**
     * Milliseconds in one day, 86,400,000. As a Long it makes day * DAY a Long product.
     */
    const val DAY = 24L * 60 * 60 * 1000
  }
}
