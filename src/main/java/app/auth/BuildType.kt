/*
 * Names the three build types that every AppConfig2 table switches on.
 */
package app.auth

enum class BuildType {
    Debug, Release, Staging
}
