/*
 * Maps a parsed XML element to a renderable element object by its tag name, compared without
 * regard to case. createElement builds the widget.element types and passes this factory to the
 * group and flipper types so they can build their children the same way. createLayoutElement
 * builds the widget.element2 types for a smaller set of tags and tags each one with the given
 * layout name. Both methods return null for a tag they do not handle, so every caller must check
 * for null.
 */
package widget.element;

import android.os.Build;

import app.datastore.WidgetException;

import com.heytap.widgetengine.ScreenElementRoot;

import org.w3c.dom.Element;

/**
 * Has no fields, so one instance can serve any number of createElement and createLayoutElement
 * calls.
 */
public class ElementFactory {
    /**
     * Constructor
     */
    public ElementFactory() {
    }

    /**
     * create Element instance
     *
     * @param element        xml element
     * @param screenRoot object `ScreenElementRoot`
     * @return The created ScreeenElement instance
     */
    public ScreenElement createElement(final Element element,
                                       final ScreenElementRoot screenRoot) throws WidgetException {
        // getTagName is the raw tag text, so "image", "IMAGE" and "Image" all select the same
        // branch below.
        String tagName = element.getTagName();
        if (tagName.equalsIgnoreCase("Image")) {
            return new ImageWidget(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("Text")) {
            // In the shown code parse always returns a new object, so the null check never fails;
            // the choice depends only on whether any of the six styling attributes is non-empty.
            final TextElement.TextAttributes attr = TextElement.TextAttributes.parse(element);
            // Example: a Text tag with shadow="2|1|1|#000000" gets the full TextElement, while a
            // Text tag with none of gradient, shadow, typeface, spacingMult, spacingAdd or
            // multiLine gets TextElement2.
            if (attr != null && !attr.hasNoAttributes()) {
                return new TextElement(element, screenRoot, attr);
            }
            return new TextElement2(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("CheckBox")) {
            return new CheckBoxElement(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("Button")) {
            return new ButtonElement(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("ElementGroup")
                   || tagName.equalsIgnoreCase("Group")) {
            // The group gets this factory so that it can turn its own child tags into elements
            // through this same method.
            return new ElementGroup(this, element, screenRoot);
        } else if (tagName.equalsIgnoreCase("ViewFlipper")) {
            return new ViewFlipperElement(this, element, screenRoot);
        } else if (tagName.equalsIgnoreCase("Var")) {
            return new TriggerElement(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("VarArray")) {
            return new VarsElement(element, screenRoot);
        }

        // AnalogClock is only built on Android 12 (S) and above; on older versions the tag matches
        // none of the checks below, so the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (tagName.equalsIgnoreCase("AnalogClock")) {
                return new AnalogClockItem(element, screenRoot);
            }
        }

        if (tagName.equalsIgnoreCase("Chronometer")) {
            return new ChronometerElement(element, screenRoot);
        }else if (tagName.equalsIgnoreCase("TextClock")) {
            return new TextClockElement(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("ImageNumber")) {
            return new NumberImage(element, screenRoot);
        } else if (tagName.equalsIgnoreCase("ViewFlipper")) {
            return new FlipperElement(this, element, screenRoot);
        } else if (tagName.equalsIgnoreCase("SourceImage")) {
            return new SourceImageElement(element, screenRoot);
        }
        // Unknown tags fall through to null instead of throwing, so a layout with an unsupported
        // tag can still load if the caller skips null results.
        return null;
    }

    /**
     * create layout Element instance
     * @param element        xml element
     * @param screenRoot object `ScreenElementRoot`
     * @return The created Element instance
     */
    public widget.element2.ViewElement createLayoutElement(final Element element,
                                           final ScreenElementRoot screenRoot,
                                           final String  layoutName) {
        // Unlike createElement, this method declares no WidgetException.
        String tagName = element.getTagName();
        widget.element2.ViewElement render = null;
        // Only seven tags are handled here; for Button the result is a ClickableTextElement, and
        // any other tag leaves render null.
        if (tagName.equalsIgnoreCase("ElementGroup") ||
            tagName.equalsIgnoreCase("Group")) {
            render = new widget.element2.ElementGroup(this, element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("SourceImage")) {
            render = new widget.element2.SequenceImageWidget(element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("Var")) {
            render = new widget.element2.VarElement(element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("VarArray")) {
            render = new widget.element2.VarListElement(element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("Image")) {
            render = new widget.element2.ImageWidget(element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("Text")) {
            render = new widget.element2.TextElement(element, screenRoot, layoutName);
        } else if (tagName.equalsIgnoreCase("Button")) {
            render = new widget.element2.ClickableTextElement(element, screenRoot, layoutName);
        }
        // layoutName is passed unchanged to each constructor; this method does not check it.
        return render;
    }
}
