package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.TourUnlockApiResponse
import rx.SingleSubscriber

internal class UnlockTourCallback(parent: UnlockTourOnSubscribe, subscriber: SingleSubscriber<in TourUnlockApiResponse>) :
        ApiReplyCallback<TourUnlockApiResponse>(parent.repository, subscriber, TourUnlockApiResponse::class.java)
