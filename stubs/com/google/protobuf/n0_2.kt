// Stand-in for protobuf-javalite (an obfuscated name the lite runtime used): a converter from one
// value to another; ProfileInstallerCallback maps a wire number to its enum value with it.
package com.google.protobuf

interface n0_2 {
    fun a(value: kotlin.Any?): kotlin.Any?
}
