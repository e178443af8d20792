package com.calvovik.app.store

/** id 字符串→整数(非整数得 null);供 Prefs.forgetOwnerSecretsOf。 */
internal object OwnerSecretIdParser : (String) -> Int? {
    /**
     * Ids that are non-numeric or beyond Int range give null, never an exception.
     */
    override fun invoke(idStr: String): Int? = idStr.toIntOrNull()
}
