package com.lorbelio.fcemulator.android

import android.content.Context

/** Stores an explicitly chosen donor entry for an arcade set that lacks chips. */
internal object RommArcadeDonors {
    /**
     * The donor is added to the donors already chosen for this entry and driver; the next
     * preparation reads only the chosen donors.
     */
    fun select(
        context: Context,
        source: ServerConfig,
        missing: RommArcadeDonorRequired,
        donor: RommEntry
    ) {
        RommCatalogStore.requireVisible(context, source, donor.id)
        RommArcadeRepair.chooseDonor(
            context,
            source,
            missing.entry,
            missing.driver,
            donor.id,
            reset = false
        )
    }
}
