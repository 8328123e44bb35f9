package loader

import plugins.LoaderState

/** The loader's background start-up task. */
class InitTask(val owner: LoaderState)
