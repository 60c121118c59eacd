/*
 * Declares a Retrofit GET endpoint returning the KaminoMatrixUser for an employee, with the id
 * placed in the path.
 */
package com.galneto.healthcare.milo

import com.galneto.healthcare.milo.model.KaminoMatrixUser
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

internal interface KaminoInternalApi {
    @GET("berichten/authorized/employees/{employee_id}/matrix_id")
    suspend fun getMatrixId(@Path("employee_id") employeeId : Long) : Response<KaminoMatrixUser>
}
