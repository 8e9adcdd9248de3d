"""Writes AppResources beside the R that aapt made: the same ids, under the nested names that the
app's files read (StringRes for string, IdRes for id, ...), so that one resource class serves both.
Usage: python3 build/resource_aliases.py GENERATED_DIR"""
import re, sys

ALIASES = {'string': 'StringRes', 'id': 'IdRes', 'drawable': 'DrawableIds', 'layout': 'LayoutIds',
           'color': 'ColorRes', 'dimen': 'DimenIds', 'array': 'ArrayRes', 'anim': 'AnimRes', 'raw': 'BookListIds'}
root = sys.argv[1]
text = open(root + '/app/reader/res/R.java').read()
text = text.replace('public final class R {', 'public final class AppResources {')
for kind, alias in ALIASES.items():
    m = re.search(r'    public static final class %s \{.*?\n    \}\n' % kind, text, re.S)
    if m:
        text = text.replace(m.group(0), m.group(0) + m.group(0).replace('class %s {' % kind, 'class %s {' % alias))
open(root + '/app/reader/res/AppResources.java', 'w').write(text)
