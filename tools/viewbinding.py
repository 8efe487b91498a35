#!/usr/bin/env python3
"""Generates a view binding class for each layout, as Android's view binding does: one class per
res/layout file, named from the layout (fragment_clock -> FragmentClockBinding), with a field for
every view that has an id (id some_view or someView -> someView), typed by the view's tag.
A layout whose binding class already stands in the sources is skipped.
Usage: viewbinding.py <res dir> <java sources dir> <output dir> <app package>"""
import os, sys, xml.etree.ElementTree as ET

res, sources, out, pkg = sys.argv[1:5]
ANDROID = '{http://schemas.android.com/apk/res/android}'
VIEW_PKG = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
            'TextureView': 'android.view', 'WebView': 'android.webkit'}

def pascal(name):
    return ''.join(p[:1].upper() + p[1:] for p in name.split('_') if p)

def camel(name):
    p = pascal(name)
    return p[:1].lower() + p[1:]

def view_type(tag):
    if tag == 'view':
        return 'android.view.View'
    return tag if '.' in tag else VIEW_PKG.get(tag, 'android.widget') + '.' + tag

bpkg = pkg + '.databinding'
os.makedirs(os.path.join(out, *bpkg.split('.')), exist_ok=True)
layout_dir = os.path.join(res, 'layout')
for file in sorted(os.listdir(layout_dir)):
    layout = file[:-4]
    cls = pascal(layout) + 'Binding'
    if os.path.exists(os.path.join(sources, *bpkg.split('.'), cls + '.java')):
        continue
    root = ET.parse(os.path.join(layout_dir, file)).getroot()
    fields = []
    for el in root.iter():
        vid = el.get(ANDROID + 'id', '')
        if el is root or el.tag in ('fragment', 'merge') or '/' not in vid:
            continue
        name = vid.split('/', 1)[1]
        if el.tag == 'include':  # an included layout with an id gets its own binding
            fields.append((pascal(el.get('layout').split('/', 1)[1]) + 'Binding', camel(name), name, True))
        else:
            fields.append((view_type(el.tag), camel(name), name, False))
    rtype = view_type(root.tag)
    rid = root.get(ANDROID + 'id', '')
    if '/' in rid:  # the root, when it has an id, is a field too
        fields.insert(0, (rtype, camel(rid.split('/', 1)[1]), None, False))
    lines = ['package %s;' % bpkg, '',
             'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;',
             'import androidx.annotation.NonNull;', 'import androidx.annotation.Nullable;',
             'import androidx.viewbinding.ViewBinding;', 'import androidx.viewbinding.ViewBindings;',
             'import %s.R;' % pkg, '',
             '/** Generated from R.layout.%s. */' % layout,
             'public final class %s implements ViewBinding {' % cls,
             '  @NonNull private final %s rootView;' % rtype]
    lines += ['  @NonNull public final %s %s;' % (t, f) for t, f, _, _ in fields]
    params = ', '.join(['%s rootView' % rtype] + ['%s %s' % (t, f) for t, f, _, _ in fields])
    lines += ['', '  private %s(%s) {' % (cls, params), '    this.rootView = rootView;']
    lines += ['    this.%s = %s;' % (f, f) for _, f, _, _ in fields]
    lines += ['  }', '',
              '  @Override @NonNull public %s getRoot() { return rootView; }' % rtype, '',
              '  @NonNull public static %s inflate(@NonNull LayoutInflater inflater) {' % cls,
              '    return inflate(inflater, null, false);', '  }', '',
              '  @NonNull public static %s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {' % cls,
              '    View root = inflater.inflate(R.layout.%s, parent, false);' % layout,
              '    if (attachToParent) parent.addView(root);', '    return bind(root);', '  }', '',
              '  @NonNull public static %s bind(@NonNull View rootView) {' % cls]
    for t, f, rid, included in fields:
        if rid is None:
            lines += ['    %s %s = (%s) rootView;' % (t, f, t)]
            continue
        view = f + 'View' if included else f
        lines += ['    %s %s = ViewBindings.findChildViewById(rootView, R.id.%s);' % ('View' if included else t, view, rid),
                  '    if (%s == null) throw missing(rootView, R.id.%s);' % (view, rid)]
        if included:
            lines += ['    %s %s = %s.bind(%s);' % (t, f, t, view)]
    lines += ['    return new %s(%s);' % (cls, ', '.join(['(%s) rootView' % rtype] + [f for _, f, _, _ in fields])), '  }', '',
              '  private static NullPointerException missing(View rootView, int id) {',
              '    return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));',
              '  }', '}', '']
    with open(os.path.join(out, *bpkg.split('.'), cls + '.java'), 'w') as f:
        f.write('\n'.join(lines))
