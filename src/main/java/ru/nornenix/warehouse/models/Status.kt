/*
 * Load states that a Resource carries in its status field.
 */
package ru.nornenix.warehouse.models

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
