/*
 * Subclassing captures MessageResponse as a type that Gson can read.
 */
package fi.jalriria.localdating

import com.google.gson.reflect.TypeToken

class MessageTypeToken : TypeToken<MessageResponse>()
