package app.fragment

import androidx.fragment.app.Fragment

/**
 * Исключение, связанное с конкретным фрагментом [fragment].
 */
class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(message)
