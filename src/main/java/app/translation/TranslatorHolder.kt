/*
 * Holds a list of translators with unchecked element type, exposed as a read-only property.
 */
package app.translation

class TranslatorHolder(val translators: List<*>)
