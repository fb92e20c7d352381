package io.github.fenvoza.zetacard.core

import java.io.IOException

class InvalidBackupException(message: String) : IOException(message)
