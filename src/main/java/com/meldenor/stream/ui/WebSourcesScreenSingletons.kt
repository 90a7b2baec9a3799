/*
 * Holds the fixed text content for the web sources screen as composable lambdas that are created
 * once, when the object is first used. Each private lambda is paired with an internal getter that
 * returns that stored instance, so every read yields the same lambda object rather than a new one.
 * Lambdas with a RowScope receiver match the content slot of Material3 buttons. The plain
 * no-argument ones suit slots such as a text field label. Nothing here holds state, and each
 * lambda only emits a single Text.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because this is an object, its private lambdas are initialized once per process on first access,
 * and the getters below only read those fields.
 */
object WebSourcesScreenSingletons {

    // region: backgroundCssText lambda
    private val `lambda_backgroundCssText`: @Composable() () -> Unit = {
        Text(text = "body{background:rgba(0,0,0,0);margin:0}")
    }

    // endregion
    // region: openSettingsButtonText lambda
    private val `lambda_openSettingsButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Open settings")
    }

    // endregion
    // region: grantLocationButtonText lambda
    private val `lambda_grantLocationButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Grant location")
    }

    // endregion
    // region: minusButtonText lambda
    private val `lambda_minusButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "\u2013")
    }

    // endregion
    // region: plusButtonText lambda
    private val `lambda_plusButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "+")
    }

    // endregion
    // region: nameLabel lambda
    private val `lambda_nameLabel`: @Composable() () -> Unit = {
        Text(text = "Name (optional)")
    }

    // endregion
    // region: customCssLabel lambda
    private val `lambda_customCssLabel`: @Composable() () -> Unit = {
        Text(text = "Custom CSS")
    }

    // endregion
    // region: urlLabel lambda
    private val `lambda_urlLabel`: @Composable() () -> Unit = {
        Text(text = "URL (https://\u2026)")
    }

    // endregion
    // region: freeLabel lambda
    private val `lambda_freeLabel`: @Composable() () -> Unit = {
        Text(text = "Free")
    }

    // endregion
    // region: updateUrlButtonText lambda
    private val `lambda_updateUrlButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Update URL")
    }

    // endregion
    // region: editUrlLabel lambda
    private val `lambda_editUrlLabel`: @Composable() () -> Unit = {
        Text(text = "URL (https://\u2026)")
    }

    // endregion
    // region: addSourceButtonText lambda
    private val `lambda_addSourceButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Add source")
    }

    // endregion
    // region: removeButtonText lambda
    private val `lambda_removeButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }

    // endregion
    // region: applySizeButtonText lambda
    private val `lambda_applySizeButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Apply size")
    }

    // endregion
    // region: backButtonText lambda
    private val `lambda_backButtonText`: @Composable() (RowScope.() -> Unit) = {
        Text(text = "Back")
    }
    // endregion

    internal val backgroundCssText: @Composable() () -> Unit
        get() = `lambda_backgroundCssText`

    /**
     * The RowScope receiver lets this be passed directly as a button's content; the lambda ignores
     * the receiver and just draws one Text.
     */
    internal val openSettingsButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_openSettingsButtonText`

    internal val grantLocationButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_grantLocationButtonText`

    /**
     * Shows an en dash (U+2013) rather than a hyphen-minus, while the paired plusButtonText below
     * uses a plain plus sign.
     */
    internal val minusButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_minusButtonText`

    internal val plusButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_plusButtonText`

    /**
     * Has no receiver, so it fits label-style slots but does not match a RowScope button content
     * parameter.
     */
    internal val nameLabel: @Composable() () -> Unit
        get() = `lambda_nameLabel`

    internal val customCssLabel: @Composable() () -> Unit
        get() = `lambda_customCssLabel`

    /**
     * editUrlLabel shows identical text but is a separate lambda instance, so the two are not
     * equal by reference.
     */
    internal val urlLabel: @Composable() () -> Unit
        get() = `lambda_urlLabel`

    internal val freeLabel: @Composable() () -> Unit
        get() = `lambda_freeLabel`

    internal val updateUrlButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_updateUrlButtonText`

    internal val editUrlLabel: @Composable() () -> Unit
        get() = `lambda_editUrlLabel`

    internal val addSourceButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_addSourceButtonText`

    internal val removeButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_removeButtonText`

    internal val applySizeButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_applySizeButtonText`

    /**
     * Like every getter here, it returns the stored lambda, so repeated reads are the same object
     * by reference.
     */
    internal val backButtonText: @Composable() (RowScope.() -> Unit)
        get() = `lambda_backButtonText`
}
