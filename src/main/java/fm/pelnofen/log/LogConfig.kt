/*
 * Global encryptor and committer set by LogModule.init; reading either before that throws.
 */
package fm.pelnofen.log

object LogConfig {

    lateinit var committer: (LogBean) -> Boolean

    lateinit var logEncryptor: (String, String) -> LogBean

}
