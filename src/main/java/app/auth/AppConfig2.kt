/*
 * Holds integer settings, each chosen by two keys: the outer when picks the product flavor from
 * BuildConfig.FLAVOR, and the inner one picks AppConfig.buildFlavor. Every property is a val set
 * once, in declaration order, when the object is first touched, so the values cannot change while
 * the process runs. Five of them override FlavorConfig members, so code holding a FlavorConfig
 * reference reads these numbers; the rest belong to this object alone.
 */
package app.auth

import com.garvira.android.BuildConfig
import config.FlavorConfig

// Every value depends on the product flavor and on the build type.
object AppConfig2 : FlavorConfig() {
    /** The analytics key as the build hides it; it is not in this tree. */
    val encodedAnalyticsKey: String? = null

    /**
     * Overrides the parent's value; for example, an "edu" build whose AppConfig.buildFlavor is
     * Release gets 82731.
     */
    override val bufferSize =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                // This when lists every BuildType without an else, so adding a BuildType entry
                // stops compilation here and in each table below until a branch is added.
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 81082
                    BuildType.Release -> 82731
                    BuildType.Staging -> 66515
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 23253
                    BuildType.Release -> 87371
                    BuildType.Staging -> 107420
                }
            }
            else  -> {
                // Any flavor other than "edu" or "gp" throws IllegalStateException while the
                // object initialises, so the first read of any AppConfig2 member fails rather than
                // falling back to a default.
                error("")
            }
        }

    /**
     * Same two-key choice; a "gp" Debug build gets 98483 and a "gp" Staging build gets 56408.
     */
    override val retryCount =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 25812
                    BuildType.Release -> 60492
                    BuildType.Staging -> 39357
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 98483
                    BuildType.Release -> 75556
                    BuildType.Staging -> 56408
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * A FlavorConfig override; "edu" Staging yields 59863 and "gp" Release yields 73491.
     */
    override val batchSize =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 96699
                    BuildType.Release -> 58458
                    BuildType.Staging -> 59863
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 11512
                    BuildType.Release -> 73491
                    BuildType.Staging -> 98290
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Overrides the parent's value; "edu" Staging gives 103080 while "gp" Staging gives 52065, so
     * the two flavors differ even for the same build type.
     */
    override val timeoutMillis =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 62724
                    BuildType.Release -> 37915
                    BuildType.Staging -> 103080
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 31387
                    BuildType.Release -> 42358
                    BuildType.Staging -> 52065
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Last of the FlavorConfig overrides; "gp" Debug resolves to 102614.
     */
    override val cacheCount =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 38042
                    BuildType.Release -> 55843
                    BuildType.Staging -> 43745
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 102614
                    BuildType.Release -> 106995
                    BuildType.Staging -> 38801
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Not an override, so it is read through AppConfig2 itself rather than through a FlavorConfig
     * reference; "edu" Debug yields 5539.
     */
    val pageSize =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 5539
                    BuildType.Release -> 64246
                    BuildType.Staging -> 91668
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 36525
                    BuildType.Release -> 9835
                    BuildType.Staging -> 48639
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Public like pageSize; "edu" Release gives 38067 and "gp" Release gives 25903.
     */
    val pageCount =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 68112
                    BuildType.Release -> 38067
                    BuildType.Staging -> 11395
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 99939
                    BuildType.Release -> 25903
                    BuildType.Staging -> 21982
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Another public table: "gp" Debug resolves to 1014 and "gp" Release to 8648.
     */
    val queueDepth =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 64941
                    BuildType.Release -> 20794
                    BuildType.Staging -> 24208
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 1014
                    BuildType.Release -> 8648
                    BuildType.Staging -> 21070
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * The inner when on AppConfig.buildFlavor runs only after the flavor check, so an unknown
     * flavor throws before the build type is read; "gp" Release yields 2188.
     */
    val pageLimit =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 76247
                    BuildType.Release -> 24949
                    BuildType.Staging -> 99830
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 106234
                    BuildType.Release -> 2188
                    BuildType.Staging -> 21305
                }
            }
            else  -> {
                error("")
            }
        }

    /**
     * Private, so only code inside this object can read it; "edu" Release yields 5505.
     */
    private val maxItems =
        when (BuildConfig.FLAVOR) {
            "edu" -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 9340
                    BuildType.Release -> 5505
                    BuildType.Staging -> 81439
                }
            }
            "gp"  -> {
                when (AppConfig.buildFlavor) {
                    BuildType.Debug   -> 69033
                    BuildType.Release -> 1818
                    BuildType.Staging -> 38956
                }
            }
            else  -> {
                error("")
            }
        }
}
