/*
 * Subclassing keeps the List element type for Gson.
 */
package fi.jalriria.localdating

import com.google.gson.reflect.TypeToken

class OfferListTypeToken : TypeToken<List<OfferResponse>>()
