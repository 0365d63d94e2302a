/*
 * One suspending call per survey API action. Each takes its request body, the project key and an
 * optional bearer token, and returns a BaseResponse that the view model turns into DataState
 * steps.
 */
package io.refiner.shared.api

import io.refiner.shared.model.BaseResponse
import io.refiner.shared.model.request.FormActionRequest
import io.refiner.shared.model.request.IdentifyUserRequest
import io.refiner.shared.model.request.PingRequest
import io.refiner.shared.model.request.ShowFormRequest
import io.refiner.shared.model.request.StartSessionRequest
import io.refiner.shared.model.request.SubmitFormRequest
import io.refiner.shared.model.request.TrackEventRequest
import io.refiner.shared.model.request.TrackScreenRequest

/**
 * The survey API. [key] is the project id; [token] the bearer token of the last answer that
 * carried one.
 */
interface RefinerApi {
    suspend fun startSession(startSessionRequest: StartSessionRequest, key: String, token: String?): BaseResponse

    suspend fun identifyUser(identifyUserRequest: IdentifyUserRequest, key: String, token: String?): BaseResponse

    suspend fun showForm(showFormRequest: ShowFormRequest, key: String, token: String?): BaseResponse

    suspend fun ping(pingRequest: PingRequest, key: String, token: String?): BaseResponse

    /**
     * markFormAsShown and dismissForm share FormActionRequest, so only the endpoint tells them
     * apart.
     */
    suspend fun markFormAsShown(formActionRequest: FormActionRequest, key: String, token: String?): BaseResponse

    /**
     * submitForm and partialSubmitForm share SubmitFormRequest; its isPartialSubmit flag tells a
     * partial body from a final one.
     */
    suspend fun submitForm(submitFormRequest: SubmitFormRequest, key: String, token: String?): BaseResponse

    suspend fun trackEvent(trackEventRequest: TrackEventRequest, key: String, token: String?): BaseResponse

    suspend fun trackScreen(trackScreenRequest: TrackScreenRequest, key: String, token: String?): BaseResponse

    suspend fun dismissForm(formActionRequest: FormActionRequest, key: String, token: String?): BaseResponse

    suspend fun partialSubmitForm(submitFormRequest: SubmitFormRequest, key: String, token: String?): BaseResponse
}
