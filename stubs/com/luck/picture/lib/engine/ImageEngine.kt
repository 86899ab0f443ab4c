// Replaces PictureSelector 2.x's ImageEngine: the image loader type the app passes in (the system picker here needs none of its methods).
package com.luck.picture.lib.engine

interface ImageEngine
