// Test stand-in for Play services' ModuleInstall API (ModuleInstall, ModuleInstallClient,
// ModuleInstallRequest and the two responses), compiled with the tests only so it comes ahead of the
// AAR classes on the Robolectric class path. Only the members ReceiptOcr calls; it always reports
// the OCR module as installed, since the text recognizer stand-in needs no download.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ModuleInstall {
    @JvmStatic
    fun getClient(context: Context): ModuleInstallClient = object : ModuleInstallClient {
        override fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
            Tasks.forResult(ModuleAvailabilityResponse(true))

        override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> =
            Tasks.forResult(ModuleInstallResponse(true))
    }
}

interface ModuleInstallClient {
    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse>
    fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse>
}

class ModuleInstallRequest private constructor() {
    class Builder {
        fun addApi(api: OptionalModuleApi): Builder = this
        fun build(): ModuleInstallRequest = ModuleInstallRequest()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class ModuleAvailabilityResponse(private val available: Boolean) {
    fun areModulesAvailable(): Boolean = available
}

class ModuleInstallResponse(private val alreadyInstalled: Boolean) {
    fun areModulesAlreadyInstalled(): Boolean = alreadyInstalled
}
