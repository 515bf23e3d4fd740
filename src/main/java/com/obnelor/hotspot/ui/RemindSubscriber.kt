/*
 * Calls the API's subscriberReminded with only the subscriber's id, returning its OkResponse.
 */
package com.obnelor.hotspot.ui

import com.obnelor.hotspot.data.Api
import com.obnelor.hotspot.data.OkResponse
import com.obnelor.hotspot.data.Subscriber

suspend fun remindSubscriber(api: Api, subscriber: Subscriber): OkResponse =
    api.subscriberReminded(subscriber.id)
