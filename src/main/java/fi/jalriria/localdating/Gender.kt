package fi.jalriria.localdating

/**
 * A user's gender, sent to the server and stored by ordinal (gender, match_gender, gender_id).
 */
enum class Gender {
    /**
     * New values go at the end; reordering changes what stored ordinals mean.
     */
    MALE, FEMALE
}
