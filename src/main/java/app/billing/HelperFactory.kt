package app.billing

class HelperFactory {

    companion object {
        /**
         * Creates a new instance of HelperFactory.
         *
         * @return Instance of HelperFactory class.
         */
        fun create(): HelperFactory {
            // Each call returns a new, separate instance, with nothing cached.
            return app.billing.HelperFactory()
        }
    }
}
