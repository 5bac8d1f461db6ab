// Stand-in for Expo's module runtime (expo.modules.kotlin.functions): where a function's body runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
