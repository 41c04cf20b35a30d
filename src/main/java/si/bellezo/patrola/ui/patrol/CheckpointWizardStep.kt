package si.bellezo.patrola.ui.patrol

/**
 * Steps of the admin checkpoint wizard, in order.
 */
enum class CheckpointWizardStep {
    DETAILS,
    SCAN,
    REVIEW,
    SAVED
}
