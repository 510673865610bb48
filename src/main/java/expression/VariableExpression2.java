/*
 * Base for variable reads that may be tied to a screen element. The name is split into a scope and
 * a key, and on first applyBinding the scope, or the bare key when there is no scope, is looked up
 * as an element. Every applyBinding then hands that element its provider's handler.
 */
package expression;

import android.text.TextUtils;
import android.util.Pair;

import app.datastore.HandlerProvider;
import app.datastore.RenderElement;

import com.heytap.widgetengine.ScreenElementRoot;

import widget.element.VarsElement;
import widget.element2.VarElement;
import widget.fullscreen.VariableName;

public abstract class VariableExpression2 extends BaseExpression
{
	protected final VariableName parser;

	private boolean resolved;
	private boolean byName;
	private Pair<HandlerProvider, RenderElement> binding;
	private ScreenElementRoot resolver;

	public VariableExpression2(String name, ScreenElementRoot resolver)
	{
		this.resolver = resolver;
		this.parser = new VariableName(name);
	}

	private void resolveTarget()
	{
		if(!resolved)
		{
			String target = null;
			// Without a scope the key names the element directly, and only variable-holding
			// elements may be bound that way.
			if(parser.getScope() == null)
			{
				byName = true;
				target = parser.getKey();
			}
			else
			{
				target = parser.getScope();
			}
			if(!TextUtils.isEmpty(target) && resolver!=null)
			{
				binding =  resolver.findElement(target);
				if (binding != null && byName
					&& !(binding.second instanceof VarsElement)
					&& !(binding.second instanceof VarElement) )
				{ // 脚本变量允许直接获取, 其他引用变量则不允许
					binding = null;
				}
			}

			// Marked resolved even when nothing was found or there is no resolver, so the lookup
			// is never retried.
			resolved = true;
		}
	}

	protected String resolveName(String key)
	{
		// Returns the context's mapping for key when it has one, and key itself otherwise.
		if(resolver != null)
		{
			String realName = resolver.resolveVariable(key);
			if (realName != null)
				return realName;
		}
		return key;
	}

	// Hands the bound provider's handler to its target before evaluation
	public void applyBinding()
	{
		resolveTarget();
		if(binding!=null&&binding.first!=null&&binding.second!=null)
		{
			binding.second.apply(binding.first.getHandler());
		}
	}
}
