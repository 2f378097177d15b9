/*
 * Provides one module-wide DOM document builder shared by all callers.
 */
package com.android.ide.common.xml

import com.android.utils.XmlUtils
import javax.xml.parsers.DocumentBuilder

/**
 * Created once, when this top-level file first initializes.
 */
internal val XML: DocumentBuilder = XmlUtils.createDocumentBuilderFactory().newDocumentBuilder()
